/*
 * Holds a permission name as a constant so code can use it without repeating the literal.
 */
package com.eltefen.bn;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="com.eltefen.bn.permission.C2D_MESSAGE";
    }
}
