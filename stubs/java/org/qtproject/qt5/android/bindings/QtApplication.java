// Stand-in for Qt for Android's Java bindings, which no registry serves: the application class
// that the Qt app's own application class extends. It adds nothing to android.app.Application.
package org.qtproject.qt5.android.bindings;

import android.app.Application;

public class QtApplication extends Application {
}
