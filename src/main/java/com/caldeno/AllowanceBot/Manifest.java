/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.caldeno.AllowanceBot;

public final class Manifest {
   public static final class permission {
    public static final java.lang.String RECEIVE_ADM_MESSAGE="com.caldeno.AllowanceBot.permission.RECEIVE_ADM_MESSAGE";
   }
}
