/*
 * Turns an HTTP-style response into name=value pairs by taking the body after the first blank line
 * and splitting it on commas; findNameValue returns the first matching value.
 */
package com.miravo.viewer;

public class ParamString {

    String[] mParamArray;

    public ParamString(String response) {
        if (response == null) return;
        // 1) parse response header and body.
        int nCrLfCrLf = response.indexOf("\r\n\r\n");
        if (nCrLfCrLf == -1) return;
        int nChStart = nCrLfCrLf + 4;
        // 2) response body is all parameters.
        String params = response.substring(nChStart);
        // 3) split the parameters into an array.
        mParamArray = params.split(",");
    }

    public String findNameValue(String name) {
        if (mParamArray == null) return null;
        String nameEquals = name + "=";
        for (String nameValue: mParamArray) {
            if (nameValue.startsWith(nameEquals)) {
                // Since the prefix ends in "=", the first "=" is that one, so for "maxconns=4"
                // this returns "4"; a null, headerless response leaves the array null and every
                // lookup returns null.
                int equals = nameValue.indexOf("=");
                if (equals == -1) continue;
                return nameValue.substring(equals + 1);
            }
        }
        return null;
    }
}
