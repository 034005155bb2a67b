package vn.com.renlera.idd1714.service;

interface ICCallService {
	void startSmsdlrTimer();
	void stopSmsdlrTimer();
	void restartSmsdlrTimer();
	void requestBalance();
}
