/*
 * One stored card-payment result waiting to be uploaded, kept as a row with plain accessors.
 * PayApi.syncToServer reads every field except id and posts them to the card result endpoint with
 * the same parameters that putResultToServer builds, so a stored row can be sent again later in
 * the same form. The field names follow the form keys they end up under.
 */
package cn.brisatix.upay.bean;

/**
 * 待上传的刷卡结果（数据库一行）
 */
public class Data {
	/**
	 * Row id in the store, not sent by syncToServer.
	 */
	private int id;
	private String brisatix_store_id;
	private String brisatix_app_id;
	private String brisatix_app_key;
	private String brisatix_order_sn;
	/**
	 * Already serialized pay detail text, which syncToServer posts unchanged as order_pay_detail.
	 */
	private String order_pay_detail;
	/**
	 * Sent as its name() under "type"; a null type sends a null value.
	 */
	private MsgInfo.MposCheckoutType type;
	/**
	 * Operator and remark pass through unchanged into the upload.
	 */
	private String operator;
	private String remark;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBrisatix_store_id() {
		return brisatix_store_id;
	}

	public void setBrisatix_store_id(String brisatix_store_id) {
		this.brisatix_store_id = brisatix_store_id;
	}

	public String getBrisatix_app_id() {
		return brisatix_app_id;
	}

	public void setBrisatix_app_id(String brisatix_app_id) {
		this.brisatix_app_id = brisatix_app_id;
	}

	public String getBrisatix_app_key() {
		return brisatix_app_key;
	}

	public void setBrisatix_app_key(String brisatix_app_key) {
		this.brisatix_app_key = brisatix_app_key;
	}

	public String getBrisatix_order_sn() {
		return brisatix_order_sn;
	}

	public void setBrisatix_order_sn(String brisatix_order_sn) {
		this.brisatix_order_sn = brisatix_order_sn;
	}

	public String getOrder_pay_detail() {
		return order_pay_detail;
	}

	public void setOrder_pay_detail(String order_pay_detail) {
		this.order_pay_detail = order_pay_detail;
	}

	public MsgInfo.MposCheckoutType getType() {
		return type;
	}

	public void setType(MsgInfo.MposCheckoutType type) {
		this.type = type;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
