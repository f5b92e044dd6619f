/*
 * Holds video dimensions; getVideoSize returns a new two-element array, width first, then height.
 */
package com.lge.ffplayer.link;

public class StreamInfo {
        private int height;
        private int width;

        public StreamInfo() {
            super();
        }

        public int[] getVideoSize() {
            return new int[] {this.width, this.height};
        }

}
