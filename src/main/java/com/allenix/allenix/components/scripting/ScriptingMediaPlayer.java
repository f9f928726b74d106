/*
 * Subclasses MediaPlayer without adding or overriding any members.
 */
package com.allenix.allenix.components.scripting;

import android.media.MediaPlayer;

public class ScriptingMediaPlayer extends MediaPlayer {
}
