/*
 * Defines the package's C2D_MESSAGE permission name as a string constant inside a nested class.
 */
package com.zenrilio.securitysystems;

public final class Manifest {
  public Manifest() {}
  
  public static final class permission {
    public static final String C2D_MESSAGE = "com.zenrilio.securitysystems.permission.C2D_MESSAGE";
    
    public permission() {}
  }
}
