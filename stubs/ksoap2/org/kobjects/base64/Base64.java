// Stands in for kobjects' org.kobjects.base64.Base64 (shipped with ksoap2): decodes base64 text, line
// breaks allowed.
package org.kobjects.base64;

public class Base64 {
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
