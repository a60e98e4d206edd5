// Stand-in for the webOS Java service framework (not served by any registry): the error a Luna
// bus call may raise.
package com.palm.luna;

public class LSException extends Exception {
}
