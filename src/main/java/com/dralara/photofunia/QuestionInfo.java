/*
 * Plain holder for one question's nick, content, time and question_url, each empty by default.
 */
package com.dralara.photofunia;

public class QuestionInfo {
	String nick = "";
	String content = "";
	String time = "";
	String question_url = "";
}
