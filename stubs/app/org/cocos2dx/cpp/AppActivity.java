/*
 * Stand-in for the cocos2d-x engine's scene player (org.cocos2dx.cpp.AppActivity), which login
 * opens. The engine is not rebuilt here: this plain Activity only lets the app start it.
 */
package org.cocos2dx.cpp;

import android.app.Activity;

public class AppActivity extends Activity {
}
