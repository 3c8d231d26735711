"""Build step run by Maven before the compile (see pom.xml).

Maven puts no .aar on a classpath, so this unpacks every AAR the build depends on: its jars go
into the class output, its res/ is compiled by Debian's aapt together with src/main/res into the
resource apk that Robolectric loads, and aapt writes the R classes of the app and of every library.

usage: resources.py TARGET_DIR
"""
import re
import shutil
import subprocess
import sys
import zipfile
from pathlib import Path

BASE = Path(__file__).resolve().parent.parent
FRAMEWORK_RES = Path("/usr/share/android-framework-res/framework-res.apk")
CUSTOM_PACKAGE = "cloud.ixmerio.sdk"  # com.galbenex.R is given in src/main/java; aapt must not write it
LSTAR_ID = "0x01010647"  # android:lStar in android-all 15, newer than Debian's framework-res


def unpack(aar, dest, classes):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name.startswith("res/") or name in ("R.txt", "AndroidManifest.xml"):
                z.extract(name, dest)
            elif name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                z.extract(name, dest)
                with zipfile.ZipFile(dest / name) as jar:
                    for entry in jar.namelist():
                        if not entry.endswith("/") and not entry.startswith("META-INF/MANIFEST"):
                            jar.extract(entry, classes)


def rewrite_values(res):
    """Writes the forms that aapt v1 rejects in the newer AARs' values the way it reads them."""
    for xml in res.glob("values*/*.xml"):
        text = xml.read_text(encoding="utf-8")
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)

        def styleable(m):
            return re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")|<attr\s+(name="android:[^"]+")\s+format="[^"]*"',
                          lambda a: f'<attr {a.group(1) or a.group(2)}', m.group(0))

        new = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, new, flags=re.S)
        new = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+)</dimen>',
                     r'<item type="dimen" format="float" name="\1">\2</item>', new)
        if new != text:
            xml.write_text(new, encoding="utf-8")


def lstar_package(target):
    """A small extra -I package 'android' that declares android:lStar with its id."""
    root = target / "lstar"
    (root / "res/values").mkdir(parents=True, exist_ok=True)
    (root / "AndroidManifest.xml").write_text(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    (root / "res/values/public.xml").write_text(
        '<resources>\n  <attr name="lStar" format="float"/>\n'
        f'  <public type="attr" name="lStar" id="{LSTAR_ID}"/>\n</resources>\n')
    apk = root / "lstar.apk"
    subprocess.run(["aapt", "package", "-f", "-x", "-M", str(root / "AndroidManifest.xml"),
                    "-S", str(root / "res"), "-F", str(apk)], check=True)
    return apk


def main():
    target = Path(sys.argv[1])
    classes = target / "classes"
    test_classes = target / "test-classes"
    work = target / "aar/unpacked"
    shutil.rmtree(work, ignore_errors=True)
    main_aars = sorted((target / "aar/main").glob("*.aar"))
    main_names = {a.name for a in main_aars}
    res_dirs, packages = [], []
    for aar in main_aars:
        dest = work / aar.stem
        unpack(aar, dest, classes)
        if (dest / "res").is_dir():
            rewrite_values(dest / "res")
            res_dirs.append(dest / "res")
        rtxt = dest / "R.txt"
        if rtxt.is_file() and rtxt.stat().st_size > 0:
            manifest = (dest / "AndroidManifest.xml").read_text(encoding="utf-8")
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    for aar in sorted((target / "aar/all").glob("*.aar")):
        if aar.name not in main_names:
            unpack(aar, work / aar.stem, test_classes)

    gen = target / "generated-sources/r"
    shutil.rmtree(gen, ignore_errors=True)
    gen.mkdir(parents=True)
    apk = target / "resources.ap_"
    # Robolectric reads src/main/AndroidManifest.xml itself; aapt gets a copy without the
    # attributes that Debian's older framework-res does not know.
    manifest = target / "aapt/AndroidManifest.xml"
    manifest.parent.mkdir(parents=True, exist_ok=True)
    manifest.write_text(re.sub(r'\s+android:foregroundServiceType="[^"]*"', "",
                               (BASE / "src/main/AndroidManifest.xml").read_text(encoding="utf-8")))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", str(manifest),
           "-I", str(FRAMEWORK_RES), "-I", str(lstar_package(target)),
           "-S", str(BASE / "src/main/res")]
    for res in res_dirs:
        cmd += ["-S", str(res)]
    cmd += ["-J", str(gen), "--custom-package", CUSTOM_PACKAGE,
            "--extra-packages", ":".join(sorted(set(packages) - {CUSTOM_PACKAGE})), "-F", str(apk)]
    run = subprocess.run(cmd, stderr=subprocess.PIPE, text=True)
    # The extra package's attr id lies past the old framework's table: aapt warns for each use.
    sys.stderr.write("".join(line for line in run.stderr.splitlines(True)
                             if "0x01010647" not in line and "entry count inconsistent" not in line))
    if run.returncode:
        sys.exit(run.returncode)

    config = target / "generated-test-resources/com/android/tools/test_config.properties"
    config.parent.mkdir(parents=True, exist_ok=True)
    config.write_text(f"android_merged_manifest={BASE / 'src/main/AndroidManifest.xml'}\n"
                      f"android_resource_apk={apk}\n"
                      f"android_custom_package={CUSTOM_PACKAGE}\n")


if __name__ == "__main__":
    main()
