/*
 * Declares an empty class with no fields or methods.
 */
package cn.norvotor.utils;

public class LocationService {
}
