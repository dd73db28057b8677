#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs copied to target/aars into target/classes,
# and those that only the tests use (target/test-aars) into target/test-classes; then aapt makes
# R for the app and for each AAR with resources, and the resource package Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r
res=()
pkgs=()
for aar in $t/aars/*.aar $t/test-aars/*.aar; do
  name=$(basename "$aar")
  classes=$t/classes
  if [ "$(dirname "$aar")" = $t/test-aars ]; then
    [ -e "$t/aars/$name" ] && continue
    classes=$t/test-classes
  fi
  d=$t/aar-x/${name%.aar}
  unzip -qo "$aar" -d "$d"
  # exit 11: a classes.jar that holds nothing but META-INF (support-v4's)
  unzip -qqo "$d/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]
  [ "$classes" = $t/classes ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/homecard.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
