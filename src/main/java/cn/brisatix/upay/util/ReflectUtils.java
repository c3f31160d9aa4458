package cn.brisatix.upay.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ReflectUtils {

	/** 声明的非静态字段名 */
	public static String[] getFiledName(Object o) {
		List<String> names = new ArrayList<String>();
		for (Field f : o.getClass().getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				names.add(f.getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/** 字段不存在时返回 null */
	public static Object getFieldValueByName(String fieldName, Object o) {
		try {
			Field f = o.getClass().getDeclaredField(fieldName);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			return null;
		}
	}
}
