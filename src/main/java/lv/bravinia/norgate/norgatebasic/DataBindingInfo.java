/*
 * Declares an empty class with no fields or methods.
 */
package lv.bravinia.norgate.norgatebasic;

public class DataBindingInfo {
}
