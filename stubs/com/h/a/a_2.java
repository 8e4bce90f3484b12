// Stand-in for the fingerprint library's holder class (seen here only under its obfuscated name
// com.h.a.a_2). FingerPrintViewWithIndicator keeps a field of this type and never calls it.
package com.h.a;

public class a_2 {
}
