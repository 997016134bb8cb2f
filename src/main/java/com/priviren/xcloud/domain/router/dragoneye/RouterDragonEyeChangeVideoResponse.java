/*
 * Reports the outcome of a request to change a camera's video: the camera asked about, a success
 * flag, and an error type whose codes run from 0 to 3. The flag and the error type are separate
 * fields set by separate setters, so nothing here keeps them in agreement.
 */
package com.priviren.xcloud.domain.router.dragoneye;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

public class RouterDragonEyeChangeVideoResponse extends RouterBaseResponse {

	private static final long serialVersionUID = 1L;
	// 请求修改的摄像机
	private RouterDragonEyeCamera requestCamera;
	// 修改是否成功
	private boolean isChangeSuccess;

	private ChangeVideoErrorType errorType;

	public enum ChangeVideoErrorType {
		CHANGESUCCESS(0)
		, LIKECLOSEFAIL(1)
		, FINDNOSESSION(2)
		, OTHERSERROR(3);

		private ChangeVideoErrorType errorType;
		private int value;
		
		private ChangeVideoErrorType(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = value;
		}
		public ChangeVideoErrorType getErrorType() {
			return errorType;
		}
		public void setErrorType(ChangeVideoErrorType errorType) {
			this.errorType = errorType;
		}
		
		/**
		 * Returns the first constant whose code matches; a code outside 0 to 3, such as 4, gives
		 * null.
		 */
		public static ChangeVideoErrorType getTypeByValue(int value){
			for(ChangeVideoErrorType cStatus : ChangeVideoErrorType.values()){
				if(cStatus.value == value){
					return cStatus;
				}
			}
			return null;
		}
		
	}

	public RouterDragonEyeCamera getRequestCamera() {
		return requestCamera;
	}

	public void setRequestCamera(RouterDragonEyeCamera requestCamera) {
		this.requestCamera = requestCamera;
	}

	/**
	 * JavaBeans introspection names this property changeVideoSuccess from the accessors, not
	 * isChangeSuccess from the field.
	 */
	public boolean isChangeVideoSuccess() {
		return isChangeSuccess;
	}

	public void setChangeVideoSuccess(boolean isChangeVideoSuccess) {
		this.isChangeSuccess = isChangeVideoSuccess;
	}

	public ChangeVideoErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(ChangeVideoErrorType errorType) {
		this.errorType = errorType;
	}
	
	

}
