// Stand-in for Google Play services' Status (com.google.android.gms:play-services-base): a status
// code, where 0 and below mean success.
package com.google.android.gms.common.api;

public final class Status implements Result {
	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public boolean isSuccess() {
		return statusCode <= 0;
	}

	@Override
	public Status getStatus() {
		return this;
	}
}
