/*
 * Wraps Gson to turn response text into entity objects and objects back into JSON. Each parse
 * method builds a fresh Gson, catches any exception, prints its stack trace and returns a
 * fallback: a new MainEntity or BaseEntity from the two entity parsers, and null from the generic
 * and list parsers, so callers need not catch.
 */
package com.quaravel.campussecret.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quaravel.campussecret.entitys.BaseEntity;
import com.quaravel.campussecret.entitys.MainEntity;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class JsonUtils {

	public static MainEntity parseMainBeanFromJson(String jsonData, Class<?> clazz) {
		Gson gson = new Gson();
		MainEntity result;
		try {
			// The cast sits inside the try, so a class that is not a MainEntity also ends in the
			// empty fallback.
			result = (MainEntity) gson.fromJson(jsonData, clazz);
		} catch (Exception e) {
			e.printStackTrace();
			result = new MainEntity();
		}
		return result;

	}

	public static BaseEntity parseBeanFromJson(String jsonData, Class<?> clazz) {
		Gson gson = new Gson();
		BaseEntity result;
		try {
			result = (BaseEntity) gson.fromJson(jsonData, clazz);
		} catch (Exception e) {
			e.printStackTrace();
			result = new BaseEntity();
		}
		return result;

	}

	/**
	 * 只是把Class<?> 转一下
	 * 
	 * @param jsonData
	 * @param clazz
	 * @return
	 */
	public static <E> E parseBeanFromJson2(String jsonData, Class<E> clazz) {
		Gson gson = new Gson();
		E result;
		try {
			result = gson.fromJson(jsonData, clazz);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;

	}

	@SuppressWarnings("rawtypes")
	public static List<?> parseBeanFromJson(String jsonData, Type type) {
		Gson gson = new Gson();
		List result;
		try {
			// The caller's type decides the element class; a type whose result is not a List fails
			// the assignment and yields null.
			result = gson.fromJson(jsonData, type);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;

	}

	public static String bean2json(Object bean, Type type) {
		// 日期序列化为毫秒时间戳
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new UtilDateSerializer())
				.setDateFormat(DateFormat.LONG).create();
		// Example: a Date 1500 ms after the epoch becomes the JSON number 1500.
		return gson.toJson(bean);
	}

	public static String bean2json(Object bean) {
		// 日期序列化为毫秒时间戳
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new UtilDateSerializer())
				.setDateFormat(DateFormat.LONG).create();
		return gson.toJson(bean);
	}

}
