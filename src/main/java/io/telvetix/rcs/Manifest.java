package io.telvetix.rcs;

/**
 * Holder of constants only; the nested class groups permission name strings.
 */
public final class Manifest {
    public static final class permission {
        // Permission used for China mode operation
        public static final String china = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.io.telvetix.china";
    }
}
