/*
 * Carries what a payment operation reports back through UpayCallBack, from order and amount data
 * to QR code links and an error reason. Most setters are protected, so only this package fills a
 * result and callers only read it. String fields start as "", except smallQrCodeUrl, which starts
 * null.
 */
package cn.brisatix.upay;

public class UpayResult {
	
	/**
	 * Order states taken from the server's status. Other values also occur, such as 404 for a
	 * closed order, -1 when a broadcast omits the state, and the negative local failure codes.
	 */
	public static final int UNPAID = 0;
	public static final int PAID = 1;
	public static final int REVOKED = 2;
	private int id;
	private String orderId = "";
	private long amount ;
	private String account = "";
	private String time = "";
	private int state ;
	private String batchNo = "";
	private String voucherNo = "";
	private PayMethod payMethod = null;
	private String qrCodeUrl = "";
	private String largeQrCodeUrl = "";
	private String reason = "";
	private String smallQrCodeUrl;
	
	
	public String getSmallQrCodeUrl() {
		return smallQrCodeUrl;
	}
	public void setSmallQrCodeUrl(String smallQrCodeUrl) {
		this.smallQrCodeUrl = smallQrCodeUrl;
	}
	public String getOrderId() {
		return orderId;
	}
	public long getAmount() {
		return amount;
	}
	public String getAccount() {
		return account;
	}
	public String getTime() {
		return time;
	}
	public int getState() {
		return state;
	}
	public String getBatchNo() {
		return batchNo;
	}
	public String getVoucherNo() {
		return voucherNo;
	}

	public PayMethod getPayMethod() {
		return payMethod;
	}
	protected UpayResult() {}
	protected void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	protected void setAmount(long amount) {
		this.amount = amount;
	}
	protected void setAccount(String account) {
		this.account = account;
	}
	protected void setTime(String time) {
		this.time = time;
	}
	protected void setState(int state) {
		this.state = state;
	}
	protected void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}
	protected void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}
	public String getQrCodeUrl() {
		return qrCodeUrl;
	}
	public void setQrCodeUrl(String qrCodeUrl) {
		this.qrCodeUrl = qrCodeUrl;
	}
	public String getLargeQrCodeUrl() {
		return largeQrCodeUrl;
	}
	public void setLargeQrCodeUrl(String largeQrCodeUrl) {
		this.largeQrCodeUrl = largeQrCodeUrl;
	}
	protected void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	/**
	 * Empty fields and a null payMethod are skipped, but most of these cases still add one space;
	 * amount and state always print. Example: only orderId "A1" and amount 100 gives
	 * "订单Id:A1\n金额:100\n状态:0" followed by four spaces.
	 */
	@Override
	public String toString() {
		return 
				(orderId.isEmpty() ? "" : "订单Id:"+orderId) +
                (account.isEmpty() ? "" : "\n支付账户:"+account) +
                "\n金额:"+amount +
				(time.isEmpty() ? "" : "\n时间:"+time) +
				"\n状态:"+state+
				(batchNo.isEmpty() ? " " : "\n订单批次号: "+batchNo) +
				(voucherNo.isEmpty() ? " " : "\n凭证号: "+voucherNo) +
				(payMethod == null ? " " : "\n支付方式: "+ payMethod.name()) +
				(reason.isEmpty() ? " "  : "\n错误原因: "+ reason);
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
}
