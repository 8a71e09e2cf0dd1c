/*
 * Stand-in for the bus (com.belraria.luna), which is not in this repository.
 * SimpleMessage: a message to a method of a category, with a payload.
 */
package com.belraria.luna.message;

public class SimpleMessage<T> {
	private String category;
	private String method;
	private T payload;

	public SimpleMessage() {
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	public void setPayload(T payload) {
		this.payload = payload;
	}

	public T getPayload() {
		return payload;
	}
}
