/*
 * Checks SensitiveUrlSanitizer.sanitize on single strings: the sid, qsauth_token and pwd query
 * values and a JSON password value come back as ***, while the fields around them keep their text.
 */
package com.zendavel.qvr.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Log privacy: the credentials in the station's URLs and bodies are masked before logging. */
public class SensitiveUrlSanitizerTest {

    @Test
    public void credentialsAreMaskedOtherFieldsStay() {
        assertEquals("http://h:8080/qvrpro/apis/getliveimage.cgi?sid=***&guid=G1",
                SensitiveUrlSanitizer.sanitize("http://h:8080/qvrpro/apis/getliveimage.cgi?sid=ab12&guid=G1"));
        assertEquals("x.cgi?qsauth_type=3&qsauth_token=***&act=list",
                SensitiveUrlSanitizer.sanitize("x.cgi?qsauth_type=3&qsauth_token=t0k&act=list"));
        assertEquals("?user=a&pwd=***", SensitiveUrlSanitizer.sanitize("?user=a&pwd=c2VjcmV0"));
        // The value holds an escaped quote, so the whole quoted value, escape included, must turn
        // into ***, not just the part before the backslash.
        assertEquals("{\"password\": \"***\", \"name\": \"n\"}",
                SensitiveUrlSanitizer.sanitize("{\"password\": \"a\\\"b\", \"name\": \"n\"}"));
        // A name that only ends in sid is not the sid parameter, so its value stays as sent.
        assertEquals("?mysid=x1", SensitiveUrlSanitizer.sanitize("?mysid=x1"));
    }
}
