package cn.brisatix.upay.util;

/**
 * 按名称取资源 id（反射 packageName.R$type）
 */
public class ResourceHelper {
	private String packageName;

	public ResourceHelper(String packageName) {
		this.packageName = packageName;
	}

	private int get(String type, String name) {
		try {
			return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			throw new IllegalArgumentException("no resource " + packageName + ".R." + type + "." + name, e);
		}
	}

	public int getLayout(String name) {
		return get("layout", name);
	}

	public int getId(String name) {
		return get("id", name);
	}

	public int getString(String name) {
		return get("string", name);
	}

	public int getColor(String name) {
		return get("color", name);
	}

	public int getDrawable(String name) {
		return get("drawable", name);
	}

	public int getAnim(String name) {
		return get("anim", name);
	}

	public int getStyle(String name) {
		return get("style", name);
	}
}
