/*
 * Stand-in for the Cocos2d-x game engine's Java activity (org.cocos2dx.lib.Cocos2dxActivity).
 * The engine itself (renderer, native C++ half) is not part of this project: this is a plain
 * Activity that declares the two methods the game's AppActivity overrides.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public abstract class Cocos2dxActivity extends Activity {

    public abstract boolean getDebugMode();

    public abstract boolean enableEvent();
}
