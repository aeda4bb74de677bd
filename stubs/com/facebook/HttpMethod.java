// Stand-in for Facebook's Graph request method (Graph API can't be reached here).
package com.facebook;

public enum HttpMethod {
    POST
}
