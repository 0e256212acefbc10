/*
 * Holds one chat message as immutable public fields, set once in the constructor and read by the
 * list adapter to pick the row layout, the content and the head portrait.
 */
package com.dralara.photofunia;

/**
 * One row of the chat: its text ("PICTURE" and "AUDIO" for a file at path), a third part when a
 * message has one, the row's layout and who said it (ChatActivity's TIP_ID, ME_ID or HE_ID).
 */
public class ChatMsgEntity {
	public final String text;
	public final String path;
	public final String third;
	public final int layoutId;
	public final int who;

	public ChatMsgEntity(String text, String path, String third, int layoutId, int who) {
		this.text = text;
		this.path = path;
		this.third = third;
		this.layoutId = layoutId;
		this.who = who;
	}
}
