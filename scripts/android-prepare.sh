#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aars,
# runs aapt to make R.java and target/app.ap_, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar $t/generated-sources/r
res_args=()
extra=(im.quar.autolayout)
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    case "$name" in androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" || true
    done
  fi
  case "$name" in androidx.test.*) continue ;; esac
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && extra+=("$pkg")
    # support-compat's font attrs clash with androidx.core's: its R is still made, its res not read
    case "$name" in com.android.support.support-compat-*) continue ;; esac
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  fi
done
rm -f $t/classes/com/elvania/saas/crm/R*.class
rm -rf $t/generated-sources/r/*
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" \
  -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -F $t/app.ap_
# the first commit has its own com.elvania.saas.crm.Manifest (the custom permission names)
rm -f $t/generated-sources/r/com/elvania/saas/crm/Manifest.java
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/app.ap_
android_merged_assets=$base/src/main/assets
P
