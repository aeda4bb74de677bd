// Stand-in for Facebook's sharer (sharing can't be reached here): the type of a share result.
package com.facebook.share;

public interface Sharer {
    final class Result {
        private Result() {
        }
    }
}
