#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): makes the unpacked AARs usable without the
Android Gradle plugin. Everything it writes goes under target/.

- unpacks the AARs that Maven copied to target/aar-files/ and puts each one's classes.jar (and
  libs/*.jar) on the class path: into target/classes, or into target/test-classes for the
  test-only ones (androidx.test:monitor and what Robolectric brings);
- copies each AAR's res/ to target/aar-res/ and rewrites the copy so that Debian's aapt (v1,
  linked against the API 29 framework-res.apk) accepts it;
- runs aapt over src/main/res and those copies, writing the R classes of the app and of every
  library package, and the resource APK that Robolectric loads;
- writes com/android/tools/test_config.properties, which tells Robolectric where they are.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.valvivan.job"


def rewrite_res(res_dir):
    for name in list(os.listdir(res_dir)):
        m = re.search(r"-v(\d+)$", name)
        if m and int(m.group(1)) >= 31:
            shutil.rmtree(os.path.join(res_dir, name))
    macros = {}
    files = []
    for root, _, names in os.walk(res_dir):
        for n in names:
            if n.endswith(".xml"):
                files.append(os.path.join(root, n))
    texts = {}
    for path in files:
        with open(path, encoding="utf-8") as f:
            text = f.read()
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[m.group(1)] = m.group(2).strip()
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        texts[path] = text
    for path, text in texts.items():
        folder = os.path.basename(os.path.dirname(path))
        for key, value in macros.items():
            text = text.replace("@macro/" + key, value)
        if folder.startswith("values"):
            text = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"', r'<attr name="\1"', text)
            text = re.sub(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"', r'<attr name="\1"', text)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
        if folder.startswith("layout"):
            text = text.replace('="@id/', '="@+id/')
        text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
        with open(path, "w", encoding="utf-8") as f:
            f.write(text)


def extract_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for entry in z.namelist():
            if entry.endswith(".class") and not entry.startswith("META-INF/"):
                z.extract(entry, dest)


def main(basedir):
    target = os.path.join(basedir, "target")
    aar_files = os.path.join(target, "aar-files")
    aars = os.path.join(target, "aars")
    res_copies = os.path.join(target, "aar-res")
    gen = os.path.join(target, "generated-sources", "aapt")
    shutil.rmtree(aars, ignore_errors=True)
    shutil.rmtree(res_copies, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    packages, res_args = [], []
    main_aars = set(os.listdir(os.path.join(aar_files, "main")))
    for name in sorted(os.listdir(os.path.join(aar_files, "test"))):
        aar = os.path.join(aars, name[:-len(".aar")])
        with zipfile.ZipFile(os.path.join(aar_files, "test", name)) as z:
            z.extractall(aar)
        test_only = name not in main_aars
        dest = os.path.join(target, "test-classes" if test_only else "classes")
        jars = [os.path.join(aar, "classes.jar")]
        libs = os.path.join(aar, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                extract_jar(jar, dest)
        if test_only:
            continue
        with open(os.path.join(aar, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if package not in packages:
            packages.append(package)
        if os.path.isdir(os.path.join(aar, "res")):
            copy = os.path.join(res_copies, name, "res")
            shutil.copytree(os.path.join(aar, "res"), copy)
            rewrite_res(copy)
            res_args += ["-S", copy]
    apk = os.path.join(target, "resources.ap_")
    manifest = os.path.join(basedir, "src", "main", "AndroidManifest.xml")
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
                    "-S", os.path.join(basedir, "src", "main", "res"), *res_args,
                    "-I", FRAMEWORK_RES, "-J", gen, "-F", apk,
                    "--extra-packages", ":".join(packages)], check=True)
    for root, _, names in os.walk(gen):
        if "R.java" not in names:
            continue
        path = os.path.join(root, "R.java")
        with open(path, encoding="utf-8") as f:
            text = f.read()
        m = re.search(r"public static final int ColorStateListItem_lStar\s*=\s*(\d+);", text)
        if m and "ColorStateListItem_android_lStar" not in text:
            text = text.replace(m.group(0), m.group(0) +
                                "\n        public static final int ColorStateListItem_android_lStar=%s;" % m.group(1))
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (apk, manifest, APP_PACKAGE))


if __name__ == "__main__":
    main(os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else "."))
