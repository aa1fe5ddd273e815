package com.fenberel.examine.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenberel.examine.activity.BaseActivity;
import com.fenberel.examine.activity.UserInfoSetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the sign-in and account screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void cardIdFormat() {
        assertTrue(Util.checkCardId("A123456789"));
        assertTrue(Util.checkCardId("a123456789"));
        assertFalse(Util.checkCardId("A323456789"));
        assertFalse(Util.checkCardId("A12345678"));
        assertFalse(Util.checkCardId("A1234567890"));
        assertFalse(Util.checkCardId("1123456789"));
        assertFalse(Util.checkCardId("A12345678X"));
    }

    @Test
    public void cardIdLetterWeightsAndCheckDigit() {
        // letters whose codes are out of alphabetical order (I, O, W, X, Y, Z) and a two-digit one (L)
        for (String id : new String[]{"I123456781", "O223344556", "W123456789", "X223344551", "Y123456788",
                "Z223344554", "L223344552", "F123456784"})
            assertTrue(id, Util.checkCardId(id));
        assertFalse(Util.checkCardId("A123456788"));
        assertFalse(Util.checkCardId("B123456789"));
        assertTrue(Util.checkCardId("B123456780"));
    }

    @Test
    public void mobileIsTenDigitsFrom09() {
        assertTrue(Util.isMobile("0912345678"));
        assertFalse(Util.isMobile("0812345678"));
        assertFalse(Util.isMobile("091234567"));
        assertFalse(Util.isMobile("09123456789"));
    }

    @Test
    public void profileName() {
        assertTrue(UserInfoSetActivity.checkName(""));
        assertTrue(UserInfoSetActivity.checkName("   "));
        assertTrue(UserInfoSetActivity.checkName("王 大明"));
        assertTrue(UserInfoSetActivity.checkName("Tom Lee 2"));
        assertTrue(UserInfoSetActivity.checkName("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十 "));
        assertFalse(UserInfoSetActivity.checkName("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一"));
        assertFalse(UserInfoSetActivity.checkName("王-大明"));
        assertFalse(UserInfoSetActivity.checkName("ひらがな"));
    }

    @Test
    public void profileEmail() {
        assertTrue(UserInfoSetActivity.checkEmail(""));
        assertTrue(UserInfoSetActivity.checkEmail("da.ming-1@mail.example.com"));
        assertTrue(UserInfoSetActivity.checkEmail(" a@b.co "));
        assertFalse(UserInfoSetActivity.checkEmail("a@b"));
        assertFalse(UserInfoSetActivity.checkEmail("@b.com"));
        assertFalse(UserInfoSetActivity.checkEmail("a..b@c.com"));
        assertFalse(UserInfoSetActivity.checkEmail("a@b.c1"));
        assertFalse(UserInfoSetActivity.checkEmail("a b@c.com"));
    }

    @Test
    public void settingStoreRoundTrips() {
        BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
        screen.SetShareSetting("LN", "王大明");
        screen.SetShareSetting("LPP", "A123456789");
        assertEquals("王大明", screen.getShareSetting("LN"));
        assertEquals("A123456789", screen.getShareSetting("LPP"));
        assertEquals("", screen.getShareSetting("HN"));

        android.content.SharedPreferences stored = screen.getSharedPreferences("H2U_Examine", Context.MODE_PRIVATE);
        assertEquals("546L5aSn5piO\n", stored.getString("LN", null));
        assertNotEquals("A123456789", stored.getString("LPP", null));
        assertEquals("v\u0006\u0005\u0004\u0003\u0002\u0001\u0000\u000f\u000e", stored.getString("LPP", null));
    }

    @Test
    public void md5KeepsLeadingZeros() {
        assertEquals("00411460f7c92d2124a67ea0f4cb5f85", BaseActivity.md5("363"));
        assertEquals("e2fc714c4727ee9395f324cd2e7f331f", BaseActivity.md5("abcd"));
    }
}
