/*
 * Wraps a row map so it can travel as a Serializable Intent extra; writing it works only when
 * every map value is serializable too.
 */
package com.velvifen.android.pojo;

import java.io.Serializable;
import java.util.Map;

/**
 * 可序列化的行数据 Map，用于通过 Intent extra 传递。
 */
public class SerializableMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> map;

	public SerializableMap(Map<String, Object> map) {
		this.map = map;
	}

	public Map<String, Object> getMap() {
		return map;
	}
}
