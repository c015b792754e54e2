package com.quaravel.campussecret.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaravel.campussecret.entitys.Secret;
import com.quaravel.campussecret.network.JsonUtils;

import org.junit.Test;

import java.util.Date;

/** The rules the account screens and the feed rest on. */
public class RulesTest {

	@Test
	public void secretParsesAsItsOwnClassWithItsHydratedFlag() {
		Secret s = JsonUtils.parseBeanFromJson2("{\"content\":\"秘密\",\"hydrated\":true}", Secret.class);
		assertEquals("秘密", s.content);
		assertTrue(s.isHydrated());
		assertFalse(new Secret().isHydrated());
	}

	@Test
	public void phoneNeedsElevenDigitsFromOneThreeToOneNine() {
		assertTrue(Verification.isMobileNO("13912345678"));
		assertFalse(Verification.isMobileNO("12912345678"));
		assertFalse(Verification.isMobileNO("1391234567"));
		assertFalse(Verification.isMobileNO("139123456789"));
		assertFalse(Verification.isMobileNO(null));
	}

	@Test
	public void passwordTakesSixToSixteenAndCodeFourToSixDigits() {
		assertFalse(Verification.isLegalPWD("12345"));
		assertTrue(Verification.isLegalPWD("123456"));
		assertTrue(Verification.isLegalPWD("1234567890abcdef"));
		assertFalse(Verification.isLegalPWD("1234567890abcdefg"));
		assertFalse(Verification.isLegalVerificationCode("123"));
		assertTrue(Verification.isLegalVerificationCode("1234"));
		assertTrue(Verification.isLegalVerificationCode("123456"));
		assertFalse(Verification.isLegalVerificationCode("1234567"));
		assertFalse(Verification.isLegalVerificationCode("12a4"));
	}

	@Test
	public void blankIsNullEmptyOrWhiteSpace() {
		assertTrue(Verification.isBlank(null));
		assertTrue(Verification.isBlank(" \t "));
		assertFalse(Verification.isBlank(" a "));
	}

	@Test
	public void md5IsLowerHexOfUtf8WithLeadingZeros() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.Md5Encode("abc"));
		assertEquals("0000000018e6137ac2caab16074784a6", Md5.Md5Encode("jk8ssl"));
		assertEquals("a8105204604a0b11e916f3879aae3b0b", Md5.Md5Encode("密码"));
	}

	@Test
	public void countsAboveNineHundredNinetyNineShowInThousands() {
		assertEquals("0", Utils.getFormattedNum(0));
		assertEquals("999", Utils.getFormattedNum(999));
		assertEquals("1.0k", Utils.getFormattedNum(1000));
		assertEquals("9.9k", Utils.getFormattedNum(9999));
		assertEquals("15k", Utils.getFormattedNum(15678));
	}

	@Test
	public void displayTimeStepsFromJustNowToTheDate() {
		long now = System.currentTimeMillis();
		assertEquals("刚刚", Utils.calcDisplayTime(ago(now, 30 * Utils.SECOND)));
		assertEquals("刚刚", Utils.calcDisplayTime("not a time"));
		assertEquals("5分钟前", Utils.calcDisplayTime(ago(now, 5 * Utils.MINUTE + 5 * Utils.SECOND)));
		assertEquals("23小时前", Utils.calcDisplayTime(ago(now, 23 * Utils.HOUR + 59 * Utils.MINUTE)));
		assertEquals("昨天", Utils.calcDisplayTime(ago(now, 25 * Utils.HOUR)));
		assertEquals("2天前", Utils.calcDisplayTime(ago(now, 2 * Utils.DAY + Utils.HOUR)));
		assertEquals("29天前", Utils.calcDisplayTime(ago(now, 30 * Utils.DAY - Utils.HOUR)));
		Date old = new Date(now - 400 * Utils.DAY);
		assertEquals(Utils.formatDate("yyyy-MM-dd", old),
				Utils.calcDisplayTime(Utils.formatDate("yyyy-MM-dd HH:mm:ss", old)));
	}

	@Test
	public void fontSizeScalesWithScreenWidthOverGcd() {
		assertEquals(6, MathUtils.gcd2(12, 18));
		assertEquals(6, MathUtils.gcd2(18, 12));
		assertEquals(1, MathUtils.gcd2(7, 13));
		assertEquals(14f, SizeUtils.calcIOSFontSize(14, SizeUtils.IPHONE_PT_WIDTH), 0f);
		assertEquals(17f, SizeUtils.calcIOSFontSize(16, 360), 0f);
		assertEquals(20f, SizeUtils.calcIOSFontSize(20, 375), 0f);
	}

	private static String ago(long now, long millis) {
		return Utils.formatDate("yyyy-MM-dd HH:mm:ss", new Date(now - millis));
	}
}
