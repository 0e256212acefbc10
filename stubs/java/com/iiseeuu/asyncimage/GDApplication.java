// Replacement for the asyncimage library's GDApplication: the application base class; it holds
// nothing that the app uses.
package com.iiseeuu.asyncimage;

import android.app.Application;

public class GDApplication extends Application {
}
