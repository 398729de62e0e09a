/*
 * An EditTextPreference that stores its value encrypted and hands it back decrypted. setText
 * encrypts non-empty text with PBEWithMD5AndDES and stores the Base64 result. getText decrypts it
 * through getPlainText. onSetInitialValue writes the persisted string through super.setText, so
 * text already encrypted is not encrypted a second time. getPlainText is static, so
 * SettingsDownloader can decrypt the stored preference without an instance.
 */
package com.velnelor.winworksshared.system_settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class HiddenEditTextPreference extends EditTextPreference
{
    public HiddenEditTextPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public HiddenEditTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HiddenEditTextPreference(Context context)
    {
        super(context);
    }

    @Override
    public String getText()
    {
        return getPlainText(super.getText());
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // Calls super.setText, not this.setText, because the persisted or default value is treated
        // as ciphertext already; a plain default would fail later when getText decrypts it.
        super.setText(restoreValue ? getPersistedString(null) : (String)defaultValue);
    }

    @Override
    public void setText(String text)
    {
        // Null or empty input is stored as null rather than encrypted, so getText then returns
        // null.
        if (text == null || text.length() == 0)
            super.setText(null);
        else
            super.setText(hide(text));
    }

    /**
     * Password for key derivation; hide and getPlainText must use the same value, or stored text
     * can no longer be read.
     */
    private static final char[] TESTING = "PLACEHOLDER_KEY".toCharArray();

    private static final String UTF8 = "utf-8";

    private String hide(String text)
    {
        try
        {
            if (text == null || text.length() == 0)
                return text;

            byte[] plainTextBytes = text.getBytes(StandardCharsets.UTF_8);

            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = factory.generateSecret(new PBEKeySpec(TESTING));

            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            // The salt is the UTF-8 bytes of Settings.Secure.ANDROID_ID and the iteration count is
            // 15; both must match the parameters in getPlainText exactly.
            cipher.init(Cipher.ENCRYPT_MODE,
                    key,
                    new PBEParameterSpec(Settings.Secure.ANDROID_ID.getBytes(StandardCharsets.UTF_8), 15));

            byte[] encryptedBytes = cipher.doFinal(plainTextBytes);

            // NO_WRAP keeps the Base64 on one line, and decoding with DEFAULT still accepts it.
            return new String(Base64.encode(encryptedBytes, Base64.NO_WRAP), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            // Any crypto failure becomes an unchecked exception, so setText throws instead of
            // storing anything.
            throw new RuntimeException(e);
        }
    }

    public static String getPlainText(String encryptedText)
    {
        try
        {
            // Null and "" pass through unchanged; this matches the null that setText stores for
            // empty input and the "" that SettingsDownloader passes when no password is saved.
            if (encryptedText == null || encryptedText.length() == 0)
                return encryptedText;

            byte[] encryptedTextBytes = Base64.decode(encryptedText, Base64.DEFAULT);

            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = factory.generateSecret(new PBEKeySpec(TESTING));

            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.DECRYPT_MODE,
                    key,
                    new PBEParameterSpec(Settings.Secure.ANDROID_ID.getBytes(StandardCharsets.UTF_8), 15));

            byte[] plainTextBytes = cipher.doFinal(encryptedTextBytes);

            return new String(plainTextBytes, StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            // Text that is not Base64, or was not produced by hide, throws here, and so does
            // getText, which calls this method.
            throw new RuntimeException(e);
        }
    }
}
