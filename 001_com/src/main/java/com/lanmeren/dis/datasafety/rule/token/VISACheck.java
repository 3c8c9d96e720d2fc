/*
 * Validates and rewrites the final Luhn check digit of a 16-digit number, and reports index 15 as
 * the check position so tokenizing leaves it alone.
 */
package com.lanmeren.dis.datasafety.rule.token;

public class VISACheck implements IChecksumRule {
    private int checkSumIdx = 15;

    @Override
    public int getCheckSumIdx() {
        return this.checkSumIdx;
    }

    @Override
    public boolean validate(StringBuffer src) {
        boolean result = false;
        try {
            int len = src.length();
            if (src.toString().matches("[0-9]{16}")) {
                String checksum = getChecksum(src, len);
                if (checksum.equals(src.toString().substring(len - 1))) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            // ignore it.
        }

        return result;
    }

    @Override
    public String getChecksum(StringBuffer src, int len) {
        int sum = 0;
        int checksum = 0;
        for (int i = len - 2; i >= 0; i--) {
            String x = String.valueOf(src.charAt(i));
            if ((i % 2) == 0) {
                int y = Integer.parseInt(x) * 2;
                if (y > 9) {
                    y -= 9;
                }
                sum += y;
            } else {
                sum += Integer.parseInt(x);
            }
        }
        if ((sum % 10) != 0) {
            checksum = (10 - (sum % 10));
        }
        return String.valueOf(checksum);
    }

    @Override
    public String replace(StringBuffer src) {
        int len = src.length();
        String checksum = getChecksum(src, len);
        src.replace(len - 1, len, checksum);
        return src.toString();
    }

}
