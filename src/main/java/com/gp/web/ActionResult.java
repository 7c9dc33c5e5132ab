/*
 * Builds the JSON answer of the API: a Meta holding state, message and an optional code, beside
 * any data. The success, failure and error factories share one private builder that sets only the
 * meta. parse turns a response body back into a result, and isSuccess reads the state from the
 * meta.
 */
package com.gp.web;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.gp.util.JsonUtils;

import java.io.IOException;

/**
 * 接口返回结果：{meta:{state, message, code}, data}
 */
public class ActionResult {

	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	public static final String ERROR = "error";

	private Meta meta;
	private Object data;

	public static ActionResult success(String message) {
		return of(SUCCESS, message);
	}

	public static ActionResult failure(String message) {
		return of(FAILURE, message);
	}

	public static ActionResult error(String message) {
		return of(ERROR, message);
	}

	private static ActionResult of(String state, String message) {
		ActionResult result = new ActionResult();
		result.setMeta(new Meta(state, message));
		return result;
	}

	/**
	 * The result in the JSON text, an error result when the text is not one.
	 */
	public static ActionResult parse(String json) {
		try {
			return JsonUtils.JSON_MAPPER.readValue(json, ActionResult.class);
		} catch (IOException | IllegalArgumentException e) {
			// A body that is not a result gives an error result rather than an exception, so
			// callers need only test isSuccess.
			return error("Error parse the response body");
		}
	}

	@JsonIgnore
	public boolean isSuccess() {
		// A null meta, as in a parsed body without one, counts as not successful; JsonIgnore keeps
		// this flag out of the JSON.
		return meta != null && SUCCESS.equals(meta.getState());
	}

	public Meta getMeta() {
		return meta;
	}

	public void setMeta(Meta meta) {
		this.meta = meta;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public static class Meta {

		private final String state;
		private final String message;
		/**
		 * code is the only mutable part of Meta and is set after creation to carry a
		 * machine-readable key such as client.unknown.
		 */
		private String code;

		/**
		 * The creator lets Jackson build a Meta despite its final fields; the code then goes
		 * through setCode.
		 */
		@JsonCreator
		public Meta(@JsonProperty("state") String state, @JsonProperty("message") String message) {
			this.state = state;
			this.message = message;
		}

		public String getState() {
			return state;
		}

		public String getMessage() {
			return message;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}
	}
}
