/*
 * Holds a single static int constant, _all, set to zero.
 */
package lv.bravinia.norgate.norgatebasic;

public class BR {
  public static final int _all = 0;
}
