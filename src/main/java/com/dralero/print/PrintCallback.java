package com.dralero.print;

public interface PrintCallback {
	void print_success();

	void printFailed();
}
