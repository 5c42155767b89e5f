#!/usr/bin/env python3
"""aapt v1: R.java for cool.blaster, cool.blaster.app and every library package, and the resource apk."""
import glob, os, re, shutil, subprocess, sys

base, target, out = sys.argv[1:4]
res_dirs, packages = [], ["cool.blaster.app"]
for manifest in sorted(glob.glob(f"{target}/aars/*/AndroidManifest.xml")):
    name = os.path.basename(os.path.dirname(manifest))
    package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
    if package not in packages:
        packages.append(package)
    res = f"{target}/aar-res/{name}/res"
    if os.path.isdir(res):
        res_dirs += ["-S", res]
# The app's assets and every library's, merged as Gradle would (aapt v1 takes one asset folder)
assets = f"{target}/merged-assets"
shutil.rmtree(assets, ignore_errors=True)
for folder in sorted(glob.glob(f"{target}/aars/*/assets")) + [f"{base}/src/main/assets"]:
    shutil.copytree(folder, assets, dirs_exist_ok=True)
os.makedirs(out, exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", f"{base}/src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", f"{base}/src/main/res", *res_dirs, "-A", assets,
                "-J", out, "-F", f"{target}/resources.ap_",
                "--custom-package", "cool.blaster", "--extra-packages", ":".join(packages)], check=True)
