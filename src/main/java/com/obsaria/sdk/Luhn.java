package com.obsaria.sdk;

/**
 * The Luhn mod-10 check of a card number.
 */
public final class Luhn {

    private Luhn() {
    }

    /**
     * True when digits is a non-empty run of digits whose Luhn sum is a multiple of ten.
     */
    public static boolean Check(String digits) {
        if (digits == null || digits.isEmpty()) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        // Walks from the rightmost digit, doubling every second digit from the right.
        for (int i = digits.length() - 1; i >= 0; i--) {
            char c = digits.charAt(i);
            // A dash or space fails the check, so callers must strip separators first.
            if (c < '0' || c > '9') {
                return false;
            }
            int digit = c - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    // This equals the sum of the doubled value's digits: 8 becomes 16, which
                    // counts as 7. For "18": 8 + 1×2 = 10, which passes.
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
