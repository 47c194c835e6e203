#!/usr/bin/env bash
# Does for the Maven build what the Android Gradle plugin does for an app: unpacks the AARs that
# Maven copied to target/aar (their classes into the class output, their resources for aapt),
# merges the local-notifications plugin's manifest into the app's, and packages every resource
# and asset with Debian's aapt into target/android/resources.apk, which Robolectric reads. The
# libraries' R classes come out of aapt; the app's own R.java is the committed one.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
capacitor=node_modules/@capacitor/android/capacitor/src/main
notifications=node_modules/@capacitor/local-notifications/android/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out" target/generated-sources/aapt
mkdir -p "$out/aar" target/classes target/test-classes target/generated-sources/aapt

resources=(-S src/main/res -S "$capacitor/res" -S "$notifications/res")
packages=(com.getcapacitor.android com.capacitorjs.plugins.localnotifications)
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  # androidx.test's AARs serve the tests alone.
  case "$name" in monitor-*|espresso-*) classes=target/test-classes ;; *) classes=target/classes ;; esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || true; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads <id name="x"/> as an error; <item type="id"/> is the same declaration.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# Framework attributes newer than the framework-res.apk of Debian's aapt, declared with their real
# ids (android.R.attr of API 35) in a small extra "android" package that aapt links against.
extra="$out/framework-extra"
mkdir -p "$extra/res/values"
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />\n' > "$extra/AndroidManifest.xml"
{
  echo '<resources>'
  while read -r attr format id; do
    echo "  <attr name=\"$attr\" format=\"$format\" />"
    echo "  <public type=\"attr\" name=\"$attr\" id=\"$id\" />"
  done <<'ATTRS'
lStar float 0x01010647
windowSplashScreenBackground color 0x0101062c
windowSplashScreenAnimatedIcon reference 0x0101062d
windowSplashScreenAnimationDuration integer 0x0101062e
windowSplashScreenBrandingImage reference 0x0101062f
windowSplashScreenIconBackgroundColor color 0x01010630
windowSplashScreenBehavior enum 0x01010668
ATTRS
  echo '</resources>'
} > "$extra/res/values/attrs.xml"
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -I "$framework" -F "$extra.apk" \
  2> >(grep -v '^ResourceType W' >&2)

# The plugin's components and permissions join the app's manifest, as the manifest merger does.
python3 - "$notifications/AndroidManifest.xml" src/main/AndroidManifest.xml "$out/AndroidManifest.xml" <<'PY'
import re, sys
library, app = (open(path, encoding="utf-8").read() for path in sys.argv[1:3])
components = re.search(r"<application>(.*)</application>", library, re.S).group(1)
components = components.replace("${applicationId}", "com.cynedor.app")
permissions = "".join(
    "\n    " + tag for tag in re.findall(r"<uses-permission[^>]*/>", library)
    if re.search(r'android:name="[^"]+"', tag).group(0) not in app)
app = app.replace("    <queries>", permissions.strip() + "\n\n    <queries>", 1) if permissions else app
app = app.replace("    </application>", components.rstrip() + "\n    </application>", 1)
open(sys.argv[3], "w", encoding="utf-8").write(app)
PY

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$out/AndroidManifest.xml" -I "$framework" -I "$extra.apk" \
  "${resources[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/aapt -F "$out/resources.apk" \
  2> >(grep -v '^ResourceType W' >&2)
# The committed R.java is the app's R.
rm target/generated-sources/aapt/com/cynedor/app/R.java
