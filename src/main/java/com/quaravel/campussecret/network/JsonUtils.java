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

	public static MainEntity parseMainBeanFromJson(String jsonData, Class<?> class1) {
		Gson gson = new Gson();
		MainEntity result;
		try {
			result = (MainEntity) gson.fromJson(jsonData, class1);
		} catch (Exception e) {
			e.printStackTrace();
			result = new MainEntity();
		}
		return result;

	}

	public static BaseEntity parseBeanFromJson(String jsonData, Class<?> class1) {
		Gson gson = new Gson();
		BaseEntity result;
		try {
			result = (BaseEntity) gson.fromJson(jsonData, class1);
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
	 * @param class1
	 * @return
	 */
	public static <E> E parseBeanFromJson2(String jsonData, Class<E> class1) {
		Gson gson = new Gson();
		E result;
		try {
			result = gson.fromJson(jsonData, class1);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;

	}

	@SuppressWarnings("rawtypes")
	public static List<?> parseBeanFromJson(String jsonData, Type class1) {
		Gson gson = new Gson();
		List result;
		try {
			result = (List) gson.fromJson(jsonData, class1);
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
		return gson.toJson(bean);
	}

	public static String bean2json(Object bean) {
		// 日期序列化为毫秒时间戳
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new UtilDateSerializer())
				.setDateFormat(DateFormat.LONG).create();
		return gson.toJson(bean);
	}

}
