// Stand-in for the webOS Java service framework (not served by any registry): the base class of a
// Luna service, and the mark on the methods that the bus may call.
package com.palm.luna.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class LunaServiceThread {
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface PublicMethod {
	}
}
