#!/usr/bin/env python3
"""Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to target/aars,
puts their classes into target/classes, compiles the app's and their resources with aapt into R.java and
target/resources.ap_, and writes the test_config.properties that Robolectric reads."""
import glob
import os
import re
import shutil
import subprocess
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "net.caldara.streamingtool"

shutil.rmtree("target/aar", ignore_errors=True)
res_dirs, packages = ["src/main/res"], []
for aar in sorted(glob.glob("target/aars/*.aar")):
    out = "target/aar/" + os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in glob.glob(out + "/classes.jar") + glob.glob(out + "/libs/*.jar"):
        with zipfile.ZipFile(jar) as z:
            z.extractall("target/classes")
    res = out + "/res"
    if not os.path.isdir(res) or not os.listdir(res):
        continue
    # aapt v1 cannot read three forms that these AARs use: rewrite them into older equivalents.
    for xml in glob.glob(res + "/*/*.xml"):
        with open(xml, encoding="utf-8") as f:
            text = f.read()
        text = text.replace("<id name=", '<item type="id" name=')
        text = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", text)
        if "/layout" in xml:
            text = text.replace('"@id/', '"@+id/')
        with open(xml, "w", encoding="utf-8") as f:
            f.write(text)
    res_dirs.append(res)
    with open(out + "/AndroidManifest.xml", encoding="utf-8") as f:
        packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
shutil.rmtree("target/aars", ignore_errors=True)

os.makedirs("target/generated-sources/r", exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-A", "src/main/assets", "-I", FRAMEWORK, "-J", "target/generated-sources/r",
           "--extra-packages", ":".join(packages), "-F", "target/resources.ap_"]
for res in res_dirs:
    command += ["-S", res]
subprocess.run(command, check=True)

os.makedirs("target/test-classes/com/android/tools", exist_ok=True)
with open("target/test-classes/com/android/tools/test_config.properties", "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n" % (
        os.path.abspath("src/main/AndroidManifest.xml"), os.path.abspath("target/resources.ap_"), PACKAGE))
