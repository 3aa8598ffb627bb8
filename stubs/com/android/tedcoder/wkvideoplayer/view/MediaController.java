/* Stand-in for the tedcoder video player's MediaController (see SuperVideoPlayer): its page types. */
package com.android.tedcoder.wkvideoplayer.view;

public class MediaController {
    public enum PageType { EXPAND, SHRINK }
}
