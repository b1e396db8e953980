package au.com.quavilio.controller;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import au.com.quavilio.stubs.AndroidKeyStoreProvider;
import au.com.quavilio.stubs.FleetServer;

import com.android.apksig.ApkSigner;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Fleet stand-in (stubs/) running in this JVM on 127.0.0.1:443, and a device paired with it.
 * Tests call server() first: it starts the stand-in once and empties its data folder.
 */
final class FleetFixture {
    static final String PASSWORD = "fixture-admin-password";
    private static FleetServer server;

    static FleetServer server() throws Exception {
        started().clear(true);
        return server;
    }

    /** Sets the administrator, then pairs with DEV through the stand-in; the runtime is ACTIVE. */
    static void pair(Context context) throws Exception {
        started();
        Store.setPin(context, PASSWORD);
        FleetRuntime.get(context).pair(FleetEnvironmentSession.Environment.DEV, "0427", true);
    }

    /** Bodies the stand-in received on that path since server(), oldest first. */
    static List<String> received(String path) throws Exception {
        return started().bodies(path);
    }

    /**
     * Builds an APK of that package and version with aapt and signs it (v2) with the stand-in's
     * key; Robolectric verifies it in Java with the shadows below.
     */
    static void apk(Path out, String packageName, long versionCode) throws Exception {
        Path dir = Files.createTempDirectory("apk");
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"1." + versionCode
                + "\"><uses-sdk android:minSdkVersion=\"26\"/><application/></manifest>");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", dir.resolve("unsigned.apk").toString())
                .inheritIO().start().waitFor());
        Files.deleteIfExists(out);
        new ApkSigner.Builder(List.of(new ApkSigner.SignerConfig.Builder("fleet",
                (PrivateKey) FleetServer.keys().getKey("fleet", "stand-in".toCharArray()), List.of(certificate())).build()))
                .setV1SigningEnabled(false).setMinSdkVersion(26)
                .setInputApk(dir.resolve("unsigned.apk").toFile()).setOutputApk(out.toFile()).build().sign();
    }

    /** The signer of apk(), as an installed package signed alike would carry it. */
    static Signature signature() throws Exception {
        return new Signature(certificate().getEncoded());
    }

    private static X509Certificate certificate() throws Exception {
        return (X509Certificate) FleetServer.keys().getCertificate("fleet");
    }

    private static FleetServer started() throws Exception {
        AndroidKeyStoreProvider.install();
        if (server == null) {
            // Each Robolectric sandbox loads this class anew; a stand-in started from another
            // sandbox still holds the port, so it is closed first.
            Object other = System.getProperties().get("fleet.server");
            if (other instanceof AutoCloseable) ((AutoCloseable) other).close();
            server = new FleetServer(Paths.get("target", "fleet-test-data"));
            System.getProperties().put("fleet.server", server);
        }
        return server;
    }

    /**
     * Android memory-maps the APK to check its v2 signature, which Robolectric cannot do; this reads
     * the same bytes instead.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class MappedFile {
        @RealObject private Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
                long offset, int size) throws Exception {
            FileChannel channel = new FileInputStream(ReflectionHelpers.<FileDescriptor>getField(real, "mFd")).getChannel();
            long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
            ByteBuffer bytes = ByteBuffer.allocate(size);
            while (bytes.hasRemaining()) channel.read(bytes, start + bytes.position());
            bytes.flip();
            Method consume = digester.getClass().getClassLoader().loadClass("android.util.apk.DataDigester")
                    .getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, bytes);
        }
    }

    /** Robolectric's SigningInfo forgets the signers Android's parser found; this keeps Android's own. */
    @Implements(SigningInfo.class)
    public static class RealSigningInfo {
    }
}
