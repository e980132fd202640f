#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied into target/aar, puts their classes on target/classes, makes
the XML of their res/values readable by Debian's aapt (v1), links the app's and the libraries'
resources into target/resources.ap_ with R classes for every package, and writes the
test_config.properties through which Robolectric finds the manifest and the resource apk."""
import glob
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
classes = os.path.join(target, "classes")


def rank(path):
    # androidx first, the support library last: the first definition of a resource wins
    name = os.path.basename(path)
    return (0 if name.startswith("androidx.") else 2 if name.startswith(("com.android.support", "android.arch")) else 1, name)


seen = set()


def fix_attr(match, styleable):
    # a later definition of an attr is dropped (kept as a reference inside a declare-styleable)
    head, body = match.group(1), match.group(3) or ""
    name = re.search(r'name="([^"]+)"', head).group(1)
    if name.startswith("android:") or name in seen:
        return '<attr name="%s"/>' % name if styleable else ""
    if "format=" in head or body.strip():
        seen.add(name)
    return match.group(0)


def fix_values(path):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    parts = re.split(r'(<declare-styleable\b.*?</declare-styleable>)', text, flags=re.S)
    for i, part in enumerate(parts):
        parts[i] = re.sub(r'<attr\b([^>]*?)(/>|>(.*?)</attr>)', lambda m: fix_attr(m, i % 2 == 1), part, flags=re.S)
    with open(path, "w", encoding="utf-8") as f:
        f.write("".join(parts))


res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aar", "*.aar")), key=rank):
    out = aar[:-4]
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF")])
    r_txt = os.path.join(out, "R.txt")
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    if os.path.isdir(os.path.join(out, "res")):
        res_dirs.append(os.path.join(out, "res"))
        for values in sorted(glob.glob(os.path.join(out, "res", "values*", "*.xml"))):
            fix_values(values)

generated = os.path.join(target, "generated-sources", "r")
os.makedirs(generated, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-I", FRAMEWORK, "-A", os.path.join(base, "src/main/assets"), "-J", generated,
           "-F", os.path.join(target, "resources.ap_"), "--extra-packages", ":".join(sorted(set(packages)))]
for res in [os.path.join(base, "src/main/res")] + res_dirs:
    command += ["-S", res]
subprocess.run(command, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.neoline.easyriding\n"
            % (os.path.join(base, "src/main/AndroidManifest.xml"), os.path.join(target, "resources.ap_")))
