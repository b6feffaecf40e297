package com.talnora.operator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talnora.stubs.DeviceKeyStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on its host here: MainActivity under Robolectric with the device keystore
 * stand-in, saves target/app-start.png and prints the texts on screen. With -Dcenter=HOST:PORT
 * -Dkey=... -Duser=... -Dpassword=... it first signs in to that center through the login screen.
 * Run by name (see README), not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppLaunch {
    @Test
    public void start() throws Exception {
        DeviceKeyStore.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        if (!System.getProperty("center", "").isEmpty()) {
            CenterCase.input(root, "merkez-pc:57421").setText(System.getProperty("center"));
            CenterCase.input(root, "Bağlantı anahtarı").setText(System.getProperty("key", ""));
            CenterCase.click(root, "Elle bağlan");
            CenterCase.input(root, "Kullanıcı adı").setText(System.getProperty("user", ""));
            CenterCase.input(root, "Şifre").setText(System.getProperty("password", ""));
            CenterCase.click(root, "Giriş yap");
            CenterCase.await(() -> activity.state != null);
            View screen = activity.getWindow().getDecorView();
            if (!System.getProperty("section", "").isEmpty()) CenterCase.click(screen, System.getProperty("section"));
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/app-start.png");
        try (OutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("Ekran görüntüsü: " + file.getAbsolutePath());
        System.out.println(CenterCase.texts(screen));
    }
}
