/*
 * Stand-in for the product's installer, a host program these machines lack. As the installer does,
 * it leaves its answers for the service's first start through HomeUtils.setInstallerValue: the
 * parent password (admdp) and the answer to the secret question (ans), both stored hashed, and the
 * question (ask). It sets no client or license, so the licence stays invalid.
 *
 * Run once before the service's first start, from the repository root, with the service's class
 * path and options:
 *   java -Dos.name="mac OS X" -Djava.library.path=target/native \
 *        -Djava.util.prefs.PreferencesFactory=java.util.prefs.FileSystemPreferencesFactory \
 *        -cp "target/classes:target/lib/*" stubs/installer/Installer.java <password> <question> <answer>
 */
import com.garvivel.home.HomeUtils;

public class Installer {

    public static void main(String[] args) {
        if (args.length != 3) {
            System.err.println("usage: Installer <password> <question> <answer>");
            System.exit(2);
        }
        HomeUtils.setInstallerValue(HomeUtils.admdpKey, args[0]);
        HomeUtils.setInstallerValue(HomeUtils.askKey, args[1]);
        HomeUtils.setInstallerValue(HomeUtils.ansKey, args[2]);
    }
}
