#!/usr/bin/env bash
# Does for Maven what it cannot do for an Android app: puts the classes of the AARs that
# maven-dependency-plugin copied into target/aar/<scope> on the class path, makes R and
# target/resources.ap_ with aapt from the app's and the libraries' resources, and tells
# Robolectric where they are. Run by Maven (generate-sources) from the project folder.
set -euo pipefail
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk

# classes.jar and libs/*.jar of each AAR: compile scope into target/classes, test scope into
# target/test-classes
res_args=() packages=()
for scope in compile test; do
  [ "$scope" = compile ] && classes=$t/classes || classes=$t/test-classes
  for aar in "$t"/aar/"$scope"/*.aar; do
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
      done
      # Two forms in these libraries that aapt v1 with the API 29 framework cannot read
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
          -e '/<attr name="android:lStar"/d' \
          -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      fi
    fi
    if [ "$scope" = compile ] && [ -d "$dir/res" ]; then
      res_args+=(-S "$dir/res")
      # Libraries whose own code reads their R get one too
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
    fi
  done
done

mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=ru.lanvivia.lanvivia
EOF
