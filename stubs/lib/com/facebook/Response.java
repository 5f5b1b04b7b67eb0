// Stand-in for Facebook's SDK (a sign-in service): the answer of a Graph request.
package com.facebook;

/**
 * Has no error or graph object, unlike the SDK's Response.
 */
public class Response {
}
