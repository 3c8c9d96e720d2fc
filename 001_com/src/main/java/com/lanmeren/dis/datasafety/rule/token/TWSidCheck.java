package com.lanmeren.dis.datasafety.rule.token;

/**
 * The check digit of a Taiwan national ID (a letter, then 9 digits, the last the check digit).
 */
public class TWSidCheck implements IChecksumRule {

	/** The number of each first letter A..Z. */
	private static final int[] LETTERS = { 10, 11, 12, 13, 14, 15, 16, 17, 34, 18, 19, 20, 21, 22, 35, 23, 24, 25, 26, 27,
			28, 29, 32, 30, 31, 33 };

	private int checkSumIdx = 9;

	@Override
	public int getCheckSumIdx() {
		return this.checkSumIdx;
	}

	@Override
	public boolean validate(StringBuffer sn) {
		String s = sn.toString();
		return s.matches("[A-Z][0-9]{9}") && getChecksum(sn, s.length()).equals(s.substring(9));
	}

	@Override
	public String getChecksum(StringBuffer sn, int len) {
		int n = LETTERS[sn.charAt(0) - 'A'];
		int sum = n / 10 + (n % 10) * 9;
		for (int i = 1; i < 9; i++) {
			sum += (sn.charAt(i) - '0') * (9 - i);
		}
		return String.valueOf((10 - sum % 10) % 10);
	}

	@Override
	public String replace(StringBuffer sn) {
		sn.replace(9, 10, getChecksum(sn, sn.length()));
		return sn.toString();
	}
}
