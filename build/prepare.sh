#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied to target/aar (their classes into
# target/classes), lays out the app's assets in target/assets (Capacitor's, src/main/assets and
# whatsapp/runtime.js, built from @wppconnect/wa-js and the adapter), and links them and the
# resources with Debian's aapt into target/resources.ap_ and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aars" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aars" "$t/classes" "$t/generated-sources/r" "$t/assets/whatsapp"
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  dir="$t/aars/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither <id name=""/> in values nor the android:lStar attribute.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
# The bundle is skipped when the page has it already (the plugin injects again on a session change).
{ echo 'if (!window.WPP) {'; cat node_modules/@wppconnect/wa-js/dist/wppconnect-wa.js; printf '\n}\n'
  cat src/main/whatsapp/adapter.js; } > "$t/assets/whatsapp/runtime.js"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  -J "$t/generated-sources/r" --extra-packages "$packages" -F "$t/resources.ap_"
# The committed R.java stays the app's only R class.
rm "$t/generated-sources/r/app/dortaza/mobile/R.java"
# ColorStateListInflaterCompat reads the attribute dropped above under its framework name.
find "$t/generated-sources/r" -name R.java -exec sed -i \
  's/^\(\s*public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\3;/' {} +
