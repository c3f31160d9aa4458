/*
 * Merchant settings in a Serializable bean, so that MobilePayActivity can receive them as the
 * "arg_store" intent extra. parseStore fills the private fields by reflection, so a JSON key must
 * match a field name exactly to be read, and a new field is picked up with no parser change. Apart
 * from setIs_landscape the object is read-only once parsed.
 */
package cn.brisatix.upay.bean;

import org.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 商户配置（checkPermissions 返回），JSON 键与字段名相同
 */
public class Store implements Serializable {
	private String brisatix_store_id;
	private String brisatix_appid;
	private String brisatix_appkey;
	private String store_name;
	private String lkl_appid;
	private String lkl_appkey;
	private String lkl_mpos_username;
	private String lkl_mpos_password;
	private String lkl_merchant_name;
	private String lkl_manager_password;
	private Boolean is_landscape;

	/** null 或非法 JSON 返回 null；缺少的键保留 null */
	public static Store parseStore(String json) {
		try {
			JSONObject o = new JSONObject(json);
			Store store = new Store();
			// Fields are handled one by one, so their order from getDeclaredFields does not
			// matter.
			for (Field f : Store.class.getDeclaredFields()) {
				String name = f.getName();
				// Static fields are skipped, and so are absent or null keys, which leave the field
				// null; for {"store_name":"A","is_landscape":true,"lkl_appid":123} the result has
				// store_name "A", is_landscape TRUE, lkl_appid "123" and every other field null.
				if (Modifier.isStatic(f.getModifiers()) || o.isNull(name)) {
					continue;
				}
				// Only Boolean fields get optBoolean, which gives false for a value it cannot read
				// as a boolean; every other field is a String and gets optString, which turns
				// numbers into text.
				f.set(store, f.getType() == Boolean.class ? Boolean.valueOf(o.optBoolean(name)) : o.optString(name));
			}
			return store;
		} catch (Exception e) {
			return null;
		}
	}

	public void setIs_landscape(Boolean is_landscape) {
		this.is_landscape = is_landscape;
	}

	public String getStore_name() {
		return store_name;
	}

	public String getBrisatix_store_id() {
		return brisatix_store_id;
	}

	public String getBrisatix_appid() {
		return brisatix_appid;
	}

	public String getBrisatix_appkey() {
		return brisatix_appkey;
	}

	public String getLkl_appid() {
		return lkl_appid;
	}

	public String getLkl_appkey() {
		return lkl_appkey;
	}

	public String getLkl_mpos_username() {
		return lkl_mpos_username;
	}

	public String getLkl_mpos_password() {
		return lkl_mpos_password;
	}

	public String getLkl_merchant_name() {
		return lkl_merchant_name;
	}

	public String getLkl_manager_password() {
		return lkl_manager_password;
	}
}
