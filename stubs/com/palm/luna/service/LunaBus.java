// Stand-in for the webOS Java service host and its Luna bus (not served by any registry): creates
// the service named by its argument once, then hands it each call read from standard input, one a
// line as "method {json payload}", and prints each reply on its own line.
package com.palm.luna.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class LunaBus {
	public static void main(String[] args) throws Exception {
		Object service = Class.forName(args[0]).getDeclaredConstructor().newInstance();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
		String line;
		while ((line = in.readLine()) != null) {
			String[] call = line.trim().split("\\s+", 2);
			try {
				JSONObject payload = new JSONObject(call.length > 1 ? call[1] : "{}");
				Method method = service.getClass().getMethod(call[0], ServiceMessage.class);
				if (!method.isAnnotationPresent(LunaServiceThread.PublicMethod.class)) {
					throw new NoSuchMethodException(call[0]);
				}
				method.invoke(service, new ServiceMessage(payload, out::println));
			} catch (Exception e) {
				Throwable error = e instanceof InvocationTargetException ? e.getCause() : e;
				out.println(new JSONObject().put("returnValue", false).put("errorText", error.toString()));
			}
		}
	}
}
