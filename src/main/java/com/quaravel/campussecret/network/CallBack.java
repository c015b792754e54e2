/*
 * Extends AQuery's AjaxCallback so each completed request is stored on the callback, logged, and
 * routed to callback_success or callback_error, which subclasses override. Once a result is
 * stored, getMEntity and getEntity turn its JSON text into entity objects through JsonUtils, and
 * the static getEntity variants parse any object's text without a callback.
 */
package com.quaravel.campussecret.network;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.quaravel.campussecret.entitys.BaseEntity;
import com.quaravel.campussecret.entitys.MainEntity;

import java.lang.reflect.Type;
import java.util.List;

public class CallBack<T> extends AjaxCallback<T> {
	@Override
	public void callback(String url, T object, AjaxStatus status) {
		super.callback(url, object, status);
		this.object = object;
		AQUtility.debug(object);
		// This hook runs before either branch and holds work common to success and failure.
		beforeCallback();
		// AQuery passes a null object when the request produced no result, so null alone selects
		// the error path.
		if (object != null) {
			callback_success(object);
		} else {
			callback_error(status);
		}
	}

	T object;

	public MainEntity getMEntity() {
		if (object != null) {
			MainEntity mEntity;
			// 得到返回的JSON
			String result = object.toString().trim();
			// 得到请求网络的MainBean
			mEntity = JsonUtils.parseMainBeanFromJson(result, MainEntity.class);

			return mEntity;

		} else
			return new MainEntity();
	}

	public BaseEntity getEntity(Class<?> clazz) {
		return (object != null) ? JsonUtils.parseBeanFromJson(object.toString(), clazz) : null;
	}

	public static BaseEntity getEntity(String object, Class<?> clazz) {
		return (object != null) ? JsonUtils.parseBeanFromJson(object, clazz) : null;
	}

	public static BaseEntity getEntity(Object object, Class<?> clazz) {
		return (object != null) ? JsonUtils.parseBeanFromJson(object.toString(), clazz) : null;
	}

	public static <E> E getEntity2(Object object, Class<E> clazz) {
		return (object != null) ? JsonUtils.parseBeanFromJson2(object.toString(), clazz) : null;
	}

	public List<?> getEntity(String object, Type type) {
		return (object != null) ? JsonUtils.parseBeanFromJson(object, type) : null;
	}

	protected void callback_success(T object) {
	}

	protected void callback_error(AjaxStatus status) {
		if (status != null)
			switch (status.getCode()) {
			case 600:

				break;

			default:
				break;
			}
	}

	protected void beforeCallback() {
	}
}
