/*
 * Holds one order's fields for a checkout or revoke, with setters that enforce length limits. A
 * text field past its limit makes the setter throw UpayException, except orderId, which is cut to
 * 128 characters. curType is always stored as 156, whatever is passed. The pay model defaults to
 * UI, and the operation type can only be read and written within the package and by subclasses.
 */
package cn.brisatix.upay;

public class OrderInfo {
	private String orderId;

	private String merchantId;
	private String appId;
	private String appKey;

	private String operator;

	private String transactionId;

	private String batchNo;

	private String voucherNo;

	private String subject;

	private String time;

	private String remark;

	private long amount;

	private String curType;

	private String dynamicId;
	
	private String notifyUrl;

	private PayMethod payMethod;
	
	private OperationType operationType;
	
	/**
	 * Stays UI until setModel is called.
	 */
	private PayModel model = PayModel.UI;
	
	
	public enum PayModel {
		UI,NO_UI
	}

	/**
	 * An over-long id is truncated instead of rejected. For example, a 200-character id keeps
	 * characters 0-127. A null id throws NullPointerException from length().
	 */
	public void setOrderId(String orderId) {
		if (orderId.length() <= 128) {
			this.orderId = orderId;
		} else {
			this.orderId = orderId.substring(0, 128);
		}
	}

	public String getOrderId() {
		return orderId;
	}

	/**
	 * Limit of 32 characters. 33 or more throws UpayException and leaves the old value in place.
	 */
	public void setAppId(String appId) throws UpayException {
		if (appId.length() <= 32) {
			this.appId = appId;
		} else {
			throw new UpayException("appId too long!");
		}
	}

	public String getAppId() {
		return appId;
	}

	public void setMerchantId(String merchantId) throws UpayException {
		if (merchantId.length() <= 32) {
			this.merchantId = merchantId;
		} else {
			throw new UpayException("merchantId too long!");
		}
	}

	public String getMerchantId() {
		return merchantId;
	}

	/**
	 * Limits are 128 characters for operator and transactionId and 8192 for subject, each enforced
	 * by throwing UpayException.
	 */
	public void setOperator(String operId) throws UpayException {
		if (operId.length() <= 128) {
			this.operator = operId;
		} else {
			throw new UpayException("operator too long!");
		}
	}

	public String getOperator() {
		return operator;
	}

	public void setTransactionId(String transactionId) throws UpayException {
		if (transactionId.length() <= 128) {
			this.transactionId = transactionId;
		} else {
			throw new UpayException("transactionId too long!");
		}
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setSubject(String subject) throws UpayException {
		if (subject.length() <= 8192) {
			this.subject = subject;
		} else {
			throw new UpayException("subject too long!");
		}
	}

	public String getSubject() {
		return subject;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public long getAmount() {
		return amount;
	}

	/**
	 * Any value other than 156, null included, is replaced by 156, so no exception is raised here.
	 */
	public void setCurType(String curType) throws UpayException {
		if ("156".equals(curType)) {
			this.curType = curType;
		} else {
			this.curType = "156";
		}
	}

	public String getCurType() {
		return curType;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
	public String getTime() {
		return time;
	}
	
	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}
	
	public String getBatchNo() {
		return batchNo;
	}
	
	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}
	
	public String getVoucherNo() {
		return voucherNo;
	}

	public void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}

	public PayMethod getPayMethod() {
		return payMethod;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRemark() {
		return remark;
	}

	protected OperationType getOperationType() {
		return operationType;
	}

	protected void setOperationType(OperationType operationType) {
		this.operationType = operationType;
	}

	/**
	 * dynamicId is exposed under the name dynamic_id.
	 */
	public String getDynamic_id() {
		return dynamicId;
	}

	public void setDynamic_id(String dynamic_id) {
		this.dynamicId = dynamic_id;
	}
	

	public PayModel getModel() {
		return model;
	}

	public void setModel(PayModel model) {
		this.model = model;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	protected enum OperationType {
		CHECKOUT,REVOKE
	}
}
