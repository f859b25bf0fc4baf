#!/bin/bash
# Puts the AARs on the class path; makes target/app.ap_ and R with Debian's aapt.
set -e
cd target
rm -rf aars r && mkdir -p aars r classes/com/android/tools
res=() pkgs=()
for aar in dependency/*.aar; do
  dir=aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
  if [ -d "$dir/res" ]; then
    # aapt1 takes <item type="id">, not <id>
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
manifest=$(realpath ../src/main/AndroidManifest.xml)
aapt package -f -m --auto-add-overlay -M "$manifest" -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F app.ap_
javac --release 17 -d classes $(find r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/app.ap_" "$manifest" \
  > classes/com/android/tools/test_config.properties
