package org.guixian.wxpay;

// The operation (login or pay) held until the user agrees, and whether the agreement was ticked.
public class AgreeActivity {
	public static boolean isReceiveXieYi = false;
	public static int OPER_TYPE = 0;

	public enum ENUM_OPER_TYPE {
		OP_NULL(0), OP_LOGIN(1), OP_PAY(2);

		private final int numVal;

		ENUM_OPER_TYPE(int numVal) {
			this.numVal = numVal;
		}

		public int getNumVal() {
			return numVal;
		}
	}
}
