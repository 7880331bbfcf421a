#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AndroidX AARs' classes on the class path (test AARs
# on the test class path), makes R and the resource APK with Debian's aapt, and tells Robolectric
# where they are.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/../target"
res=() packages=()
for scope in main test; do
  out=classes; [ $scope = test ] && out=test-classes
  mkdir -p $out
  for aar in aar/$scope/*.aar; do
    dir=${aar%.aar}
    rm -rf $dir && mkdir -p $dir && (cd $dir && jar xf ../$(basename $aar))
    for jar in $dir/classes.jar $dir/libs/*.jar; do
      [ -f $jar ] && (cd $out && jar xf ../$jar)
    done
    if [ $scope = main ] && [ -s $dir/R.txt ]; then
      packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml))
      if [ -d $dir/res ]; then
        # aapt reads neither aapt2's <id/> form nor API 31's android:lStar
        sed -i -e 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' $dir/res/values*/*.xml
        res+=(-S $dir/res)
      fi
    fi
  done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J generated-sources/r -F resources.ap_
# androidx.core's colour-state-list inflater reads the android:lStar index that aapt left out
sed -i 's/\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' \
  generated-sources/r/androidx/core/R.java
mkdir -p test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.quarotor.branded\n' \
  "$(cd .. && pwd)/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
